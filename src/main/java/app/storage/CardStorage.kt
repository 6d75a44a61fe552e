package app.storage

/** Held by DashboardViewModel (as cardStorage); it calls no member of it. */
class CardStorage
