/*
 * Declares an empty class with no fields or methods.
 */
package com.garvavia.gamebershipapp.server;

public class ConektaPago {

}
