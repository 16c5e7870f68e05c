/*
 * Turns a numeric error code returned by the web service into a localized message for the user,
 * read from string resources through the given Context. Each known negative code maps to its own
 * string. Codes with no case, such as -4, -8, -36, 0 or any positive value, fall back to the same
 * generic server message as -1. Only one code also uses the extra objects argument, to fill a
 * placeholder in its message.
 */
package es.zenravia.mokmok.utils;

import android.content.Context;

import es.zenravia.mokmok.R;

public class ErrorCodeUtils {

	/**
	 * Obtener el mensaje de error por el codigo de error dentro del servicio
	 * 
	 * @param ctx
	 * @param errorCode
	 * @param objects
	 * @return
	 */
	public static String getErrorMessage(Context ctx, int errorCode, Object[] objects) {

		// msg is assigned on every path of the switch, including the default, so each code yields
		// some message string.
		String msg = null;
		// The cases cover -1 to -54 with gaps, plus -99. Each case makes one getString call on
		// ctx, so ctx must be non-null for every code, including unknown ones.
		switch (errorCode) {
		case -1:
			msg = ctx.getString(R.string.ws_error_server);
			break;
		case -2:
			msg = ctx.getString(R.string.ws_error_auth);
			break;
		case -3:
			msg = ctx.getString(R.string.ws_error_not_validated);
			break;
		case -5:
			msg = ctx.getString(R.string.ws_error_user_exists);
			break;
		case -6:
			msg = ctx.getString(R.string.ws_error_user);
			break;
		case -7:
			msg = ctx.getString(R.string.ws_error_type_invalid);
			break;
		case -9:
			msg = ctx.getString(R.string.ws_error_veh_not_exists);
			break;
		case -10:
			msg = ctx.getString(R.string.ws_error_trip_not_exists);
			break;
		case -11:
			msg = ctx.getString(R.string.ws_error_req_not_editable);
			break;
		case -12:
			msg = ctx.getString(R.string.ws_error_trip_already_requested);
			break;
		case -13:
			msg = ctx.getString(R.string.ws_error_trip_already_filled);
			break;
		case -14:
			msg = ctx.getString(R.string.ws_error_trip_no_passenger);
			break;
		case -15:
			msg = ctx.getString(R.string.ws_error_vehicle_with_routes);
			break;
		case -16:
			msg = ctx.getString(R.string.ws_error_driver_already_favourite);
			break;
		case -17:
			msg = ctx.getString(R.string.ws_error_facebook_exist);
			break;
		case -18:
			msg = ctx.getString(R.string.ws_error_trip_passenger_is_driver);
			break;
		case -19:
			msg = ctx.getString(R.string.ws_error_address_not_exist);
			break;
		case -20:
			msg = ctx.getString(R.string.ws_error_min_credit_to_take);
			break;
		case -21:
			msg = ctx.getString(R.string.ws_error_trip_no_cancelable_not_enough_money);
			break;
		case -22:
			msg = ctx.getString(R.string.ws_error_trip_request_not_enough_money);
			break;
		case -23:
			msg = ctx.getString(R.string.ws_error_trip_already_done);
			break;
		case -24:
			msg = ctx.getString(R.string.ws_error_trip_cancel_time_limit);
			break;
		case -25:
			msg = ctx.getString(R.string.ws_error_trip_not_yet_confirmable);
			break;
		case -26:
			msg = ctx.getString(R.string.ws_error_trip_not_closed_enough);
			break;
		case -27:
			msg = ctx.getString(R.string.ws_error_trip_already_confirmed);
			break;
		case -28:
			msg = ctx.getString(R.string.ws_error_trip_confirmation_not_exist);
			break;
		case -29:
			msg = ctx.getString(R.string.ws_error_trip_cancel_confirm_out_time);
			break;
		case -30:
			msg = ctx.getString(R.string.ws_error_trip_position_not_cancelable);
			break;
		case -31:
			msg = ctx.getString(R.string.ws_error_user_banned);
			break;
		case -32:
			msg = ctx.getString(R.string.ws_error_qualification_already_made);
			break;
		case -33:
			msg = ctx.getString(R.string.ws_error_trip_not_completed);
			break;
		case -34:
			msg = ctx.getString(R.string.ws_error_request_already_confirmed);
			break;
		case -35:
			msg = ctx.getString(R.string.ws_error_request_already_cancelled);
			break;
		case -37:
			msg = ctx.getString(R.string.ws_error_trip_confirm);
			break;
		case -38:
			msg = ctx.getString(R.string.ws_error_trip_confirm_by_driver);
			break;
		case -39:
			msg = ctx.getString(R.string.ws_error_trip_confirm_by_user);
			break;
		case -40:
			msg = ctx.getString(R.string.ws_error_driver_null);
			break;
		case -41:
			msg = ctx.getString(R.string.ws_error_trip_cancel_confirmation_not_exists);
			break;
		case -42:
			msg = ctx.getString(R.string.ws_error_trip_not_enough_space);
			break;
		case -43:
			msg = ctx.getString(R.string.ws_error_trip_not_right_time_driver);
			break;
		case -44:
			msg = ctx.getString(R.string.ws_error_unregister_upcoming_trips);
			break;
		case -45:
			msg = ctx.getString(R.string.ws_error_date_before_now);
			break;
		case -46:
			msg = ctx.getString(R.string.ws_error_plate_already_exists);
			break;
		case -47 :
			msg = ctx.getString(R.string.ws_error_trip_not_enough_space_to_confirm);
			break;
		case -48 :
			msg = ctx.getString(R.string.ws_error_have_trips_same_date);
			break;
		// Only this code reads objects. It needs at least one element, whose string form fills the
		// format placeholder in the luggage message; concatenating with "" turns a null element
		// into "null" instead of failing. For every other code objects is never touched and may be
		// empty or null.
		case -49 :
			msg = String.format(ctx.getString(R.string.ws_error_have_trips_less_luggage), objects[0]+"");
			break;
		case -50 :
			msg = ctx.getString(R.string.ws_error_user_age);
			break;
		case -51 :
			msg = ctx.getString(R.string.ws_error_user_has_pending_credit);
			break;
		case -52 :
			msg = ctx.getString(R.string.ws_error_user_has_negative_credit);
			break;
		case -53 :
			msg = ctx.getString(R.string.ws_error_trip_max_date);
			break;
		case -54 :
			msg = ctx.getString(R.string.ws_error_trip_already_filled_driver);
			break;
		// -99 sits apart from the service's range of codes and selects the timeout message.
		case -99 :
			msg = ctx.getString(R.string.ws_error_timeout);
			break;
		// Any unlisted code reuses the generic server error string, so callers never need a null
		// check on the result.
		default:
			msg = ctx.getString(R.string.ws_error_server);
			break;
		}

		return msg;
	}
}
