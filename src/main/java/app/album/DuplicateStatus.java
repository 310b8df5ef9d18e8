/*
 * Three duplicate-check results: empty, duplicated or good.
 */
package app.album;

public enum DuplicateStatus {
    Empty,
    Duplicated,
    Good
}
