/*
 * Empty class with no fields or methods; it carries no state.
 */
package com.elvalio.app.model.preferences;

public class CycleSetting
{
}
