package mellevex.exception;

/**
 * The checked exception of the program.
 */
public class IMException extends Exception
{
    public IMException(String message)
    {
        super(message);
    }
}
