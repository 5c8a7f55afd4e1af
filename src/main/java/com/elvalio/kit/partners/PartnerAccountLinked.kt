package com.elvalio.kit.partners

import com.elvalio.app.api.WeblockerError

/**
 * PartnerAccountLinked
 * Level: Public
 *
 * This class represents the basic format of the partner's linked response.
 */
data class PartnerAccountLinked(
        var authorized: Boolean? = null,
        var auto_import: Boolean? = null,
        var auto_share: Boolean? = null,
        var preferred: Boolean? = null,
        var unique_id: String? = null,
        var weblockerError: WeblockerError? = null)
