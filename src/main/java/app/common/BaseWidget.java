/*
 * Declares an abstract widget base that adds no members to WidgetProviderBase.
 */
package app.common;

public abstract class BaseWidget extends WidgetProviderBase{
}
