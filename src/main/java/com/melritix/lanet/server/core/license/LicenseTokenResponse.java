/*
 * Mirrors the nested shape of a token response: a TokenResponse with four String fields, a User,
 * and a License carrying a type and a Details block of seven String fields. The nested classes are
 * inner, not static, so each instance belongs to an enclosing LicenseTokenResponse; only
 * TokenResponse and its access_token have getters.
 */
package com.melritix.lanet.server.core.license;

public class LicenseTokenResponse
{

   TokenResponse tokenResponse;
   private User user;
   private License license;

   public class TokenResponse
   {
      private String access_token;
      private String token_type;
      private String expires_in;
      private String scope;

      public String getAccess_token()
      {
         return access_token;
      }
   }

   public class User
   {
      public String userId;
      public String orgId;
      public String orgName;
   }

   public class License
   {
      public String type;
      public Details details;
   }

   public class Details
   {
      public String end_date;
      public String max_global_agents;
      public String max_private_agents;
      public String max_global_tests;
      public String max_private_tests;
      public String max_days_raw;
      public String max_days_processed;
   }

   public TokenResponse getTokenResponse()
   {
      return tokenResponse;
   }
}
