/*
 * Declares an empty data class with no fields or methods.
 */
package org.cydavio.network.data;

public class LMSData {

}
