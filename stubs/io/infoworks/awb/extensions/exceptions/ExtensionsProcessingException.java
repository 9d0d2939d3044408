// Stand-in for the pipeline platform's extension API, which no registry serves: only what this project calls.
package io.infoworks.awb.extensions.exceptions;

/**
 * Thrown by an extension to stop the pipeline with a message for the user.
 */
public class ExtensionsProcessingException extends Exception {
    public ExtensionsProcessingException(String message) {
        super(message);
    }
}
