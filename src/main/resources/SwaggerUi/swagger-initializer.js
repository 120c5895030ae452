// Swagger UI (the org.webjars:swagger-ui files beside this one) showing the server's own API
// description, which the REST API serves at /v1/docs/swagger.json.
window.onload = function() {
  window.ui = SwaggerUIBundle({
    url: "swagger.json",
    dom_id: "#swagger-ui",
    presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset],
    layout: "StandaloneLayout"
  });
};
