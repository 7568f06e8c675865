/*
 * Checked exception raised when an update command cannot be built.
 */
package ch.talterio.jfw.update2;

public class UpdateException extends Exception
{

	UpdateException(String message)
	{
		super(message);
	}

}
