package app.region

/** A screen that opened a sign-in screen to sign in on its behalf (the invitation list). */
interface LoginSuccessListener
