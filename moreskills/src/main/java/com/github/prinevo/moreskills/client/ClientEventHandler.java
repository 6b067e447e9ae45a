/*
 * An empty class that holds no state and registers no handlers.
 */
package com.github.prinevo.moreskills.client;

public class ClientEventHandler {
}
