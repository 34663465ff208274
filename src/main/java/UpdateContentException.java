/**
 * Checked exception for bad update content; its constructor also logs the message.
 */
public final class UpdateContentException extends Exception
{
    public UpdateContentException(RipCurl curl, String message)
    {
        super(message);

        System.err.println("UpdateContentException : " + message);
    }
}
