// Stand-in for the platform's error level of an operation error (kd.bos.entity.validate.ErrorLevel).
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
