/*
 * Empty abstract base type, used as the payload type of RequestTask.
 */
package com.melrolia.backuptool.CloudClient.module;

public abstract class RequestParam {
}
