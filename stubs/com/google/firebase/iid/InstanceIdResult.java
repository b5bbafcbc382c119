// Stand-in for Firebase's InstanceIdResult: the instance id token handed back by
// FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
