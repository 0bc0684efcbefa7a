/*
 * Callback that CalendarPanel's day cells use to report the date the user clicked.
 */
package app.ui;

import java.util.Calendar;

interface DateSelectionListener
{
    void onDateSelected(Calendar selectedDate);
}
