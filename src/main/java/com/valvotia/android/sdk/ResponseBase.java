/*
 * Empty abstract base type with no fields or methods.
 */
package com.valvotia.android.sdk;

public abstract class ResponseBase
{
}
