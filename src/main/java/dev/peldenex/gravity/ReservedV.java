/*
 * Declares an empty final class with no fields or methods.
 */
package dev.peldenex.gravity;

public final class ReservedV {
}
