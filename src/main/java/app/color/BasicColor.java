/*
 * Declares the three basic colour constants red, green and blue.
 */
package app.color;

public enum BasicColor {
    RED
    , GREEN
    , BLUE;
}
