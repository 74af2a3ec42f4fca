/*
 * Abstract holder whose subclasses return their items as a raw List.
 */
package auth.credential;

import java.util.List;

public abstract class UserInfoListHolder
{
	public abstract List getItems();
}
