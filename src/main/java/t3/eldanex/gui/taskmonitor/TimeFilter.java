/*
 * Validates time entries with the inherited number check after removing an optional unit suffix.
 */
package t3.eldanex.gui.taskmonitor;

import t3.utils.validation.NumberValidator;

class TimeFilter extends NumberValidator {
    final TaskMonitorPanel panel;

    TimeFilter(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public boolean isValid(String value) {
      // Accept values that carry a trailing " sec" unit
      if (value.endsWith(" sec")) {
        // Strips the four characters of " sec", so "30 sec" is checked as "30", while "30sec"
        // keeps its suffix.
        value = value.substring(0, value.length() - 4);
      }
      return super.isValid(value);
    }
  }
