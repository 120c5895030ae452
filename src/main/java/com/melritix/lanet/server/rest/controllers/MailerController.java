/*
 * Reports over GET /mailer only whether the application mailer service is configured, wrapped in a
 * MailerResponse; nothing is changed.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.server.rest.responses.MailerResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Manages the Email server state.
 */

@Api(value = "/mailer", description = "The Configuration state of the Email server.")
@Path("/mailer")
public class MailerController extends AuthenticatedController {

	@Context
	private AppMailerService appMailerService;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Gets the state related to email server configuration", notes = "This will return the stored email server state", response = MailerResponse.class)
	public MailerResponse getEmailConfigState() {
		final MailerResponse mailerResponse = new MailerResponse();
		// Only the configured flag is set; every other field of the response keeps the value the
		// no-arg constructor gives it.
		mailerResponse.setConfigured(appMailerService.isConfigured());
		return mailerResponse;
	}

}
