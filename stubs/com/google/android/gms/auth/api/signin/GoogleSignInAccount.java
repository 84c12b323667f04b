/* Google sign-in stand-in (see GoogleSignIn.java): a signed-in local Google account. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * getEmail gives the address the account was built with even when requestEmail was not asked for,
 * where Google's then gives null.
 */
public class GoogleSignInAccount implements Parcelable {
    private final String email;
    private final List<Scope> scopes;

    GoogleSignInAccount(String email, List<Scope> scopes) {
        this.email = email;
        this.scopes = scopes;
    }

    public String getEmail() {
        return email;
    }

    public Set<Scope> getGrantedScopes() {
        return new HashSet<>(scopes);
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(email);
        out.writeTypedList(scopes);
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel in) {
            String email = in.readString();
            List<Scope> scopes = new ArrayList<>();
            in.readTypedList(scopes, Scope.CREATOR);
            return new GoogleSignInAccount(email, scopes);
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}
