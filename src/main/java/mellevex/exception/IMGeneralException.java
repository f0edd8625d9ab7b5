package mellevex.exception;

/**
 * An exception that is shown to the user, e.g. a study that may not be edited.
 */
public class IMGeneralException extends IMException
{
    public IMGeneralException(String message)
    {
        super(message);
    }
}
