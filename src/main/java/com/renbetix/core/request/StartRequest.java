/*
 * Request with no fields beyond the base id and START type.
 */
package com.renbetix.core.request;

import android.content.Context;

public final class StartRequest
   extends Request
{
   public StartRequest(Context context)
   {
      super(context, RequestType.START);
   }
}
