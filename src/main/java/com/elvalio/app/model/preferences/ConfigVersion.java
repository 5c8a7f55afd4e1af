/*
 * Version record read by Gson: number, description and timestamp.
 */
package com.elvalio.app.model.preferences;

import java.util.Date;

public class ConfigVersion
{
    int versionNumber;
    String versionDescription;
    Date versionDate;
}
