/*
 * An abstract AppWidgetProvider that adds nothing to the platform class.
 */
package app.common;

import android.appwidget.AppWidgetProvider;

public abstract class WidgetProviderBase extends AppWidgetProvider {
}
