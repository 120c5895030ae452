/*
 * Declares read access to a repeated list of CustomApplication entries, shared by the protobuf
 * message and its builder so callers can read either one the same way.
 */
package com.melritix.analytics_api.custom_application_manager.v1;

import com.google.protobuf.MessageOrBuilder;

public interface StreamCustomApplicationsResponseOrBuilder extends MessageOrBuilder {

   
   java.util.List<com.melritix.analytics_api.custom_application_manager.v1.CustomApplication> getCustomApplicationsList();
  
   /**
    * Valid indexes run from zero to getCustomApplicationsCount() minus one.
    */
   com.melritix.analytics_api.custom_application_manager.v1.CustomApplication getCustomApplications(int index);
 
   int getCustomApplicationsCount();

   /**
    * Entries come back as OrBuilder views, so they can be read without first being built.
    */
   java.util.List<? extends com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationOrBuilder> 
      getCustomApplicationsOrBuilderList();
 
   com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationOrBuilder getCustomApplicationsOrBuilder(
        int index);
}
