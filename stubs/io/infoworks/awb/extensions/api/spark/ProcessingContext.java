// Stand-in for the pipeline platform's extension API, which no registry serves: this project calls none of its members.
package io.infoworks.awb.extensions.api.spark;

/**
 * What the platform knows of the running pipeline, handed to every custom target.
 */
public class ProcessingContext {
}
