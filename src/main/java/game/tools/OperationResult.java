/*
 * Builds a display message from a response code. A null or blank message yields just the code's
 * text from ResponseMessages; otherwise that text is appended in parentheses, so "timeout" becomes
 * "timeout (response: ...)".
 */
package game.tools;

public class OperationResult {
    String message;

    public OperationResult(int response, String message) {
        if (message == null || message.trim().length() == 0) {
            this.message = ResponseMessages.getResponseMessage(response);
        } else {
            this.message = message + " (response: " + ResponseMessages.getResponseMessage(response) + ")";
        }
    }

    public String getMessage() { return message; }

    public String toString() { return "IabResult: " + getMessage(); }
}
