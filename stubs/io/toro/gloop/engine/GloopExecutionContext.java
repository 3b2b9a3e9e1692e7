// Stand-in for the Gloop library, which can't be had here: the host hands this in to the services
// it runs; the project's code only passes it on.
package io.toro.gloop.engine;

/**
 * The context the host runs a service in.
 */
public class GloopExecutionContext {
}
