package me.welretor;

/**
 * Holds the permission names declared by the application.
 */
public final class Manifest {
	
	/**
	 * Permission name constants.
	 */
	public static final class permission
	{

		/**
		 * Permission used so Google Maps can start up correctly.
		 */
		public static final String MAPS_RECEIVE = "me.welretor.eenynow.googlemapsv2.permission.MAPS_RECEIVE";

		/**
		 * Permission for receiving cloud-to-device messages.
		 */
		public static final String C2D_MESSAGE = "me.welretor.eenynow.permission.C2D_MESSAGE";
	}
}
