/*
 * Empty public class with no fields or methods.
 */
package com.SybeNex.ui;

public final class Stub {

}
