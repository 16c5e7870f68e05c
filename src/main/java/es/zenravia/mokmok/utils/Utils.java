package es.zenravia.mokmok.utils;

import java.util.Calendar;

public class Utils {

	/**
	 * Age in whole years today of someone born on the given date. month is zero-based, as in
	 * Calendar.MONTH and DatePicker's monthOfYear.
	 */
	public static int getAge(int year, int month, int day) {
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - year;
		// One year less while this year's birthday has not come yet.
		if (today.get(Calendar.MONTH) < month
				|| (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
			age--;
		}
		return age;
	}
}
