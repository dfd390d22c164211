/*
 * Integer string resource ids kept as constants; AdminHelper takes its dialog messages and the
 * activation explanation from them.
 */
package lib.admin;

/**
 * 
 * @see AdminHelper
 * 
 */
public final class AdminResources
{
	/**
	 * R.string
	 */
	public static final class StringIds
	{
		public static final int admin_desc                  = 2131165221;
		public static final int admin_grant_msg             = 2131165222;
		public static final int admin_grant_msg_req         = 2131165223;
		public static final int desc                        = 2131165235;
	}
}
