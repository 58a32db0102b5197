/*
 * Request with no fields beyond the base id and RESTORE type.
 */
package com.renbetix.core.request;

import android.content.Context;

public final class RestoreRequest
   extends Request
{
   public RestoreRequest(Context context)
   {
      super(context, RequestType.RESTORE);
   }
}
