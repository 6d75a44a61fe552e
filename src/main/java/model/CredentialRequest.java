package model;

/** Body of the authorize-credentials request (the door-lock credentials of the signed-in user). */
public class CredentialRequest {
}
