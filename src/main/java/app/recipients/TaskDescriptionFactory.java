/*
 * Builds an ActivityManager.TaskDescription from a label, an icon resource ID and a primary color.
 */
package app.recipients;

import android.app.ActivityManager;

public final class TaskDescriptionFactory
{
    public static ActivityManager.TaskDescription createTaskDescription(String label, int iconRes, int colorPrimary)
    {
        return new ActivityManager.TaskDescription(label, iconRes, colorPrimary);
    }
}
