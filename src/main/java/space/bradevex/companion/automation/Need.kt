package space.bradevex.companion.automation

/**
 * An Android permission or setting a feature waits on. [key] is the capabilities' `needs` value,
 * [hint] tells the person where to grant it.
 */
enum class Need(val title: String, val key: String, val hint: String) {
    Location("Location", "location",
        "Allow location for the Bradevex phone app (Automations)"),
    BackgroundLocation("Location all the time", "background_location",
        "Allow location all the time for the Bradevex phone app (Automations)"),
    Bluetooth("Nearby devices", "bluetooth",
        "Allow nearby devices for the Bradevex phone app (Automations)"),
    NotificationAccess("Notification access", "notification_access",
        "Allow notification access for the Bradevex phone app (Automations)"),
    DndAccess("Do Not Disturb access", "dnd_access",
        "Allow Do Not Disturb access for the Bradevex phone app (Automations)"),
    Notifications("Notifications", "notifications",
        "Allow notifications for the Bradevex phone app"),
    Overlay("Display over other apps", "overlay",
        "Allow display over other apps for the Bradevex phone app (Automations)"),
}
