// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

public interface Callback<T> {
    void onResponse(Call<T> call, Response<T> response);

    void onFailure(Call<T> call, Throwable throwable);
}
