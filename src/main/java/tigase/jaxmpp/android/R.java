package tigase.jaxmpp.android;

/**
 * Some stub application resources
 */
public final class R {

	public static final class string {

		public static final int lib_name = 2131231694;
	}

}
