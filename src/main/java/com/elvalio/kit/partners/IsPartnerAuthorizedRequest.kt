package com.elvalio.kit.partners

import com.elvalio.app.api.WeblockerRequest

/**
 * IsPartnerAuthorizedRequest
 * Level: Public
 *
 * This class represents the basic format of the partner authorized request.
 */
class IsPartnerAuthorizedRequest:WeblockerRequest()
