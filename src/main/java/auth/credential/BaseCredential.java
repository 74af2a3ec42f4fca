/*
 * Abstract base class holding a single public, mutable provider identifier field.
 */
package auth.credential;

public abstract class BaseCredential
{
	public String providerId;
  
}
