/*
 * Declares an empty class that has no fields or methods.
 */
package com.taotao.tools.houseloans.model;

public class LoanRateManager {
}
