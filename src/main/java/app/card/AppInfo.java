package app.card;

/** The "app" part of sync-user-data. No member of it is read by the app. */
public class AppInfo {
}
