package com.qualetix.callthemecallreminder;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener that the manifest declares. Once the user grants it notification
 * access, GC_Play_video may list the active media sessions through it.
 */
public class GC_ServiceDemo extends NotificationListenerService {
}
