package pe.brimelix.demo;

import android.service.notification.NotificationListenerService;

/** Stateless authorisation target used only to identify Argos as the media session observer. */
public final class TravelMediaListener extends NotificationListenerService {}
