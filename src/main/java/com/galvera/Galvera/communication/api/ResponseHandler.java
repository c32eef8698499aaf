/*
 * parse is package-private and abstract, so only classes in this package can define how a body is
 * read; subclasses elsewhere extend one of those.
 */
package com.galvera.Galvera.communication.api;

/**
 * Gets the outcome of an ApiClient request. parse turns a response body into the content that
 * onSuccess gets.
 */
public abstract class ResponseHandler
{
	abstract Object parse(String body) throws Exception;
	
	public abstract void onSuccess(Object content);
	
	public abstract void onError(Exception exception);
	
	public abstract void onProgress(long progress);
}
