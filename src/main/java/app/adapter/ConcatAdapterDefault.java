/*
 * Concrete ConcatAdapterBase subclass that adds no members of its own.
 */
package app.adapter;

public class ConcatAdapterDefault extends ConcatAdapterBase {
}
