package app.api

/** Held by DashboardViewModel (as cardHelper and cardSync); it calls no member of it. */
class ApiHelper
