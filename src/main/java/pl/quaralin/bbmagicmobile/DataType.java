/*
 * Defines four data kinds as enum constants, with no fields or methods.
 */
package pl.quaralin.bbmagicmobile;

/**
 * Data types
 *
 */
enum DataType {
    DATA_UI,
    DATA_SET,
    DATA_TOAST,
    DATA_TIMESTAMP
}
