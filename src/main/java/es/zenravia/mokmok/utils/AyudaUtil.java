/*
 * Shows or hides per-screen help panels and remembers for each help key whether its panel should
 * still appear, as a boolean in the default SharedPreferences under "ayuda_" plus the key number.
 * A missing flag counts as true, so each panel appears until the user taps it away or ocultarAyuda
 * runs for its key. resetAyuda sets all six flags back to true, which shows on the next
 * gestionarAyuda call for each screen.
 */
package es.zenravia.mokmok.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Gestionar la ayuda desplegable que aparece en cada una de las ventanas de la app
 */
public class AyudaUtil {

	public static final String PREFIJO_PREF = "ayuda_";

	public static final int AYUDA_SELECCIONAR_ORIGEN = 1;
	public static final int AYUDA_SELECCIONAR_DESTINO = 2;
	public static final int AYUDA_SELECCIONAR_SIGUIENTE = 3;
	public static final int AYUDA_BUSCAR_ORIGEN = 4;
	public static final int AYUDA_BUSCAR_DESTINO = 5;
	public static final int AYUDA_BUSCAR_SIGUIENTE = 6;

	/**
	 * Mostrar la pantalla de ayuda
	 * 
	 * @param activity
	 * @param layoutAyuda
	 * @param keyAyuda
	 */
	public static void gestionarAyuda(final Activity activity, int layoutAyuda, final int keyAyuda) {

		// layoutAyuda must be a view id in the activity's current layout, because the view is used
		// without a null check.
		final View v = activity.findViewById(layoutAyuda);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// For key 4 this reads "ayuda_4"; the default of true means a panel that was never
		// dismissed is shown.
		boolean desplegar = prefs.getBoolean(PREFIJO_PREF + keyAyuda, true);

		if (desplegar) {
			v.setVisibility(View.VISIBLE);

			// Asignar funcion para que se oculte al pulsarlo
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
					v.setVisibility(View.GONE);
					Editor e = prefs.edit();
					// Persisting false here is what keeps the panel hidden on later visits to the
					// screen, until resetAyuda runs.
					e.putBoolean(PREFIJO_PREF + keyAyuda, false);
					e.commit();
				}
			});

		} else {
			v.setVisibility(View.GONE);

		}

	}

	public static void ocultarAyuda(final Activity activity, int layoutAyuda, final int keyAyuda) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean desplegar = prefs.getBoolean(PREFIJO_PREF + keyAyuda, true);
		// The fade-out only runs if the panel was still flagged as visible, but the flag is
		// written false in both cases, so the help stays dismissed from then on.
		if (desplegar) {
			View v = activity.findViewById(layoutAyuda);
			v.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
			v.setVisibility(View.GONE);
		}
		Editor e = prefs.edit();
		e.putBoolean(PREFIJO_PREF + keyAyuda, false);
		e.commit();
	}

	/**
	 * Reiniciar todas las ayudas
	 * 
	 * @param activity
	 */
	public static void resetAyuda(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Editor e = prefs.edit();
		e.putBoolean(PREFIJO_PREF + AYUDA_SELECCIONAR_ORIGEN, true);
		e.putBoolean(PREFIJO_PREF + AYUDA_SELECCIONAR_DESTINO, true);
		e.putBoolean(PREFIJO_PREF + AYUDA_SELECCIONAR_SIGUIENTE, true);
		e.putBoolean(PREFIJO_PREF + AYUDA_BUSCAR_ORIGEN, true);
		e.putBoolean(PREFIJO_PREF + AYUDA_BUSCAR_DESTINO, true);
		e.putBoolean(PREFIJO_PREF + AYUDA_BUSCAR_SIGUIENTE, true);
		
		e.commit();
	}
}
