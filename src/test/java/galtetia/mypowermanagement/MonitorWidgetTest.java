/*
 * Checks that the home widgets and the monitor service work together. A widget broadcast delivered
 * straight to a provider starts AndroidQBatteryManageService and records the widget size ("L" or
 * "S") under "bwt". The service is then built from that started intent. It pushes views whose
 * percentage text and bar drawables follow the sticky battery level. The ProviderUpdates shadow
 * turns updates addressed to a ComponentName into per-id updates, which getViewFor can then
 * return. Each test sets the battery state before the service starts, so the first drawing reads
 * it.
 */
package galtetia.mypowermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home widgets: the monitor draws the level on them, and their refresh action brings the monitor back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MonitorWidgetTest.ProviderUpdates.class)
public class MonitorWidgetTest extends MonitorTestBase {

    /** Robolectric leaves out updates addressed to a provider; the service sends those. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        /**
         * Replaces the manager's method: looks up every id bound to the provider and forwards to
         * the id-array overload, which the base shadow records per widget.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The system delivers widget broadcasts to the one provider named in them. */
    private Intent widgetBroadcast(AppWidgetProvider provider, String action) {
        // Calls onReceive directly with an intent naming the provider's class, then settles so the
        // provider's background writes land before the intent is returned.
        provider.onReceive(app, new Intent(app, provider.getClass()).setAction(action));
        settle();
        // Takes the started service out of the shadow's queue; a second call would return the next
        // one.
        return shadowOf(app).getNextStartedService();
    }

    private void startMonitor(Intent started) {
        // Accepts only the monitor service as the component that the widget started.
        assertEquals(AndroidQBatteryManageService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1; settle lets the
        // posted widget updates finish.
        Robolectric.buildService(AndroidQBatteryManageService.class, started).create().startCommand(0, 1);
        settle();
    }

    private int barImage(View widget, int id) {
        // Compares by the resource id the ImageView's drawable was created from, not by drawable
        // instance.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void levelChangesUpdateTheLargeWidget() {
        // The level is set before the service exists, so its first drawing shows 57.
        discharging(57);
        int id = widgets().createWidget(BatteryWidget.class, R.layout.battery_widget);
        startMonitor(widgetBroadcast(new BatteryWidget(), AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertEquals("L", prefs().getString("bwt", ""));

        View widget = widgets().getViewFor(id);
        assertEquals("57%", ((TextView) widget.findViewById(R.id.widget_ratioTxt)).getText().toString());
        // At 57 % the fifth bar is filled yellow and the sixth is empty, so the fill edge lies
        // between them.
        assertEquals(R.drawable.battery_line_garo_gauge_yellow_xml, barImage(widget, R.id.widet_bar5));
        assertEquals(R.drawable.battery_line_garo_gauge_empty_xml, barImage(widget, R.id.widet_bar6));

        discharging(8);
        // Fetched again because the earlier View is a rendering of the previous update.
        widget = widgets().getViewFor(id);
        assertEquals("8%", ((TextView) widget.findViewById(R.id.widget_ratioTxt)).getText().toString());
        // At 8 % the first bar switches to the red empty drawable.
        assertEquals(R.drawable.battery_line_garo_empty_red_xml, barImage(widget, R.id.widet_bar1));
    }

    @Test
    public void refreshRedrawsTheSmallWidget() {
        discharging(91);
        int id = widgets().createWidget(BatterySmallWidget.class, R.layout.small_battery_widget);
        // The refresh action is handled by the small provider; the preference checks come before
        // the service starts, so the provider itself wrote them.
        Intent started = widgetBroadcast(new BatterySmallWidget(), "galtetia.mypowermanagement.REFRESH");
        assertEquals("S", prefs().getString("bwt", ""));
        assertTrue(prefs().getBoolean("ibw", false));

        startMonitor(started);
        View widget = widgets().getViewFor(id);
        assertEquals("91%", ((TextView) widget.findViewById(R.id.widget_ratioTxt)).getText().toString());
        // At 91 % even the tenth bar shows the green gauge.
        assertEquals(R.drawable.battery_line_garo_gauge_green_xml, barImage(widget, R.id.widet_bar10));
        assertTrue(widget.findViewById(R.id.refresh_widget).hasOnClickListeners());
    }
}
