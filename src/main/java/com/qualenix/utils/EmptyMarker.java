/*
 * Package-private class with no fields or methods.
 */
package com.qualenix.utils;

class EmptyMarker{
}
