/*
 * Performs the restore call: one RestoreRequest sent by POST to the URL configured under
 * ws.restore.url. Timeouts, retries, cryptors and the pattern are looked up through the ws.restore
 * configuration keys that the accessor overrides return. run executes the request on the calling
 * thread and parses the reply. It then reports to the RestoreListener, either a RestoreResult or
 * an ErrorType.
 */
package com.calveria.core;

import android.content.Context;

import com.calveria.core.common.Config;
import com.calveria.core.common.EndpointPathProvider;
import com.calveria.core.common.HttpMethod;
import com.calveria.core.common.Logger;
import com.calveria.core.common.WebserviceException;
import com.renbetix.core.request.Request;
import com.renbetix.core.request.RequestType;
import com.renbetix.core.request.RestoreRequest;
import com.renbetix.core.request.response.RestoreQuery;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implementation of the restore webservice
 * 
 */
final class RestoreWebservice extends BaseWebservice implements EndpointPathProvider {

	/**
	 * Receives the outcome of run; the constructor rejects null, so run needs no check before
	 * notifying.
	 */
	private RestoreListener listener;

	/**
	 * @param listener
	 *            notified when the restore has finished
	 * @throws MalformedURLException
	 */
	protected RestoreWebservice(Context context, RestoreListener listener)
			throws MalformedURLException {
		super(context, HttpMethod.POST, Config
				.getInstance(context).get("ws.restore.url"));
		if (listener == null) {
			throw new NullPointerException("Null listener");
		}
		this.listener = listener;
	}

	@Override
	protected final List<Request> getRequests() {
		// Capacity one, because the body carries only a single restore request.
		List<Request> list = new ArrayList<Request>(1);
		list.add(new RestoreRequest(context));
		return list;
	}

	@Override
	public final String getEndpointPath() {
		return "bastion/restorews";
	}

	@Override
	protected final String getPatternKey() {
		return "ws.restore.pattern";
	}

	@Override
	protected final String getGetCryptorTypeKey() {
		return "ws.restore.getcryptor.type";
	}

	@Override
	protected final String getGetCryptorModeKey() {
		return "ws.restore.getcryptor.mode";
	}

	@Override
	protected final String getPostCryptorTypeKey() {
		return "ws.restore.postcryptor.type";
	}

	@Override
	protected final String getReadCryptorTypeKey() {
		return "ws.restore.readcryptor.type";
	}

	@Override
	protected final String getConnectTimeoutKey() {
		return "ws.restore.connect.timeout";
	}

	@Override
	protected final String getReadTimeoutKey() {
		return "ws.restore.read.timeout";
	}

	@Override
	protected final String getRetryKey() {
		return "ws.restore.retry";
	}

	@Override
	protected final String getPropertyKey() {
		return "ws.restore.property";
	}

	@Override
	public final void run() {
		try {
			Logger.info("restore webservice started");
			JSONObject json;
			try {
				json = execute();
			} catch (WebserviceException e) {
				Logger.error("Error on RestoreWebservice : "
						+ e.getError().toString(), e.getCause());
				// Network, invalid-key and deactivated-key failures map to the matching ErrorType,
				// and every other webservice error becomes UNEXPECTED_ERROR. Each branch returns,
				// so no parsing is attempted.
				switch (e.getError()) {
				case NETWORK_ERROR:
					listener.onRestoreError(ErrorType.NETWORK_ERROR);
					return;
				case INVALID_API_KEY:
					listener.onRestoreError(ErrorType.INVALID_API_KEY);
					return;
				case DEACTIVATED_API_KEY:
					listener.onRestoreError(ErrorType.DEACTIVATED_API_KEY);
					return;
				default:
					listener.onRestoreError(ErrorType.UNEXPECTED_ERROR);
					return;
				}
			}
			// The reply is parsed first, then getResponse picks the part for RequestType.RESTORE.
			// If that part is missing, an exception is thrown and the catch below reports it.
			parseResponse(json);
			RestoreResult result = new RestoreResult();
			RestoreQuery response = (RestoreQuery) getResponse(RequestType.RESTORE);
			if (response != null) {
				result.primaryItems.addAll(response.getFeatures());
				result.secondaryItems.addAll(response.getResources());
			} else {
				throw new NullPointerException("Missing restore response");
			}
			Logger.info("restore webservice ended");
			listener.onRestoreSuccess(result);
		} catch (Exception e) {
			Logger.error(
					"Error while reading RestoreWebservice response", e);
			listener.onRestoreError(ErrorType.UNEXPECTED_ERROR);
		}
	}
}
