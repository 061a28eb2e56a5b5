/*
 * Callback that receives a parsed result from JsonRequest's asynchronous get.
 */
package com.pelvavel;

public interface JsonRequester<Result> {

	void processResult(Result result);
}
