/*
 * Turns annotated controller classes into Spark HTTP routes and maps exceptions to JSON error
 * responses. init scans the package, creates one instance per class carrying RestController, and
 * registers each RequestMapping method as a GET or POST route under the class's normalized base
 * path. Each route checks the shared ApplicationState, builds the method's arguments from headers,
 * query parameters, JSON body, path variables or the Spark request and response, and invokes the
 * method reflectively. The result becomes the response body. Errors on that path reach the
 * exception handlers, which answer with a JSON ErrorModel and a 400, 500 or 503 status.
 */
package com.talrotro.agent.datastore.config;

import com.google.gson.JsonSyntaxException;
import com.talrotro.agent.datastore.cls.ClassUtils;
import com.talrotro.agent.datastore.rest.PathVariable;
import com.talrotro.agent.datastore.rest.RequestBody;
import com.talrotro.agent.datastore.rest.RequestHeader;
import com.talrotro.agent.datastore.rest.RequestMapping;
import com.talrotro.agent.datastore.rest.RequestParam;
import com.talrotro.agent.datastore.rest.RestController;
import com.talrotro.agent.datastore.rest.models.ErrorModel;
import com.talrotro.agent.datastore.web.BadRequestException;
import com.talrotro.agent.datastore.web.ShuttingDownException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;
import spark.ResponseTransformer;
import spark.Route;
import spark.Spark;

class RestConfiguration {

    private final static Logger logger = LoggerFactory.getLogger(RestConfiguration.class);

    /**
     * Registers routes first and exception handlers after. Classes without RestController are
     * ignored.
     */
    void init() {
        logger.debug("Setting up rest configuration");
        List<Class> classes = ClassUtils.getPackageClasses();
        logger.debug("Package scan found {} classes", classes.size());

        classes.stream().filter(cls -> cls.isAnnotationPresent(RestController.class))
                .forEach(this::loadRestControllers);
        setupExceptionHandling();
    }

    private void setupExceptionHandling() {
        // Thrown directly by a route while the application is shutting down. It is logged as an
        // error and answered with 503.
        Spark.exception(ShuttingDownException.class, (exception, request, response) -> {
            final String message = exception.getMessage();
            logger.error(message, exception);
            setErrorMessage(response, message);
            response.status(503);
        });

        // Raised by buildMethodParameters outside the reflective call, so it arrives unwrapped. It
        // gets 400 and is not logged here because the parameter builder already logged a warning.
        Spark.exception(BadRequestException.class, (exception, request, response) -> {
            setErrorMessage(response, exception.getMessage());
            response.status(400);
        });

        // Anything a controller method throws arrives wrapped by Method.invoke. A
        // BadRequestException found inside still maps to 400 without an error log, while every
        // other cause is logged and answered with 500.
        Spark.exception(InvocationTargetException.class, (exception, request, response) -> {
            Throwable targetException = exception.getTargetException();
            boolean badRequest = targetException instanceof BadRequestException;
            if (!badRequest) {
                logger.error(targetException.getMessage(), targetException);
            }
            setErrorMessage(response, targetException.getMessage());
            response.status(badRequest ? 400 : 500);
        });

        // Catches whatever the handlers above do not cover. That includes an
        // IllegalArgumentException from Method.invoke when a built argument does not fit the
        // parameter type, for example a header String passed to an int parameter.
        Spark.exception(Exception.class, (exception, request, response) -> {
            String message = exception.getMessage();
            logger.error(message, exception);
            setErrorMessage(response, message);
            response.status(500);
        });
    }

    /**
     * Serializes an ErrorModel holding the message with the shared Gson instance and marks the
     * response as JSON.
     */
    private void setErrorMessage(Response response, String message) {
        response.body(jsonToString(new ErrorModel(message)));
        setContentTypeHeader(response);
    }

    /**
     * Always sets Content-Type to application/json, whatever the content body is.
     */
    private void setContentTypeHeader(Response response) {
        response.header("Content-Type", "application/json");
    }

    /**
     * The class needs an accessible no-argument constructor. If instantiation fails, the stack
     * trace is printed and that controller gets no routes, but init carries on with the remaining
     * classes.
     */
    private void loadRestControllers(Class cls) {
        RestController rcAnnotation = (RestController) cls.getAnnotation(RestController.class);

        String basePath = computeBasePath(rcAnnotation.path());
        try {
            // A single instance serves every route of this controller, so concurrent requests
            // share its state.
            Object clsInstance = cls.newInstance();
            initForMethod(cls, basePath, clsInstance);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    private void initForMethod(Class cls, String basePath, Object clsInstance) {
        ClassUtils.getMethodsAnnotatedWith(cls, RequestMapping.class).
                map(method -> new ControllerMethod(clsInstance, method, basePath))
                .forEach(this::mapToMethod);
    }

    private void mapToMethod(ControllerMethod controllerMethod) {
        RequestMapping requestMapping = controllerMethod.method.getAnnotation(RequestMapping.class);

        // The route path is plain concatenation. For example, base "/api" plus mapping "/items"
        // gives "/api/items", and an empty base leaves the mapping path unchanged.
        String path = controllerMethod.basePath + requestMapping.path();
        boolean doLog = true;
        // Only GET and POST mappings become routes. Any other method is neither registered nor
        // logged.
        switch (requestMapping.method()) {
            case GET:
                initRestGet(path, requestMapping.consumes(), controllerMethod);
                break;
            case POST:
                initRestPost(path, requestMapping.consumes(), controllerMethod);
                break;
            default:
                doLog = false;
                break;
        }
        if (doLog) {
            logMethod(controllerMethod.instance.getClass(), controllerMethod.method, requestMapping, path);
        }
        // Registers a path-less after-filter that forces application/json on every response,
        // including plain String bodies.
        Spark.after((request, response) -> setContentTypeHeader(response));
    }

    /**
     * Adds a leading slash if missing and drops one trailing slash. For example, "api/" becomes
     * "/api", "/v1" stays "/v1", "" stays "", and "api//" becomes "/api/".
     */
    private String computeBasePath(String path) {
        if (path.length() > 0) {
            StringBuilder sb = new StringBuilder();
            if (!path.startsWith("/")) {
                sb.append("/");
            }
            if (path.endsWith("/")) {
                sb.append(path.substring(0, path.length() - 1));
            } else {
                sb.append(path);
            }
            return sb.toString();
        }
        return "";
    }

    private void logMethod(Class cls, Method m, RequestMapping requestMapping, String path) {
        logger.info("Mapped \"{[{}],method=[{}],consumes=[{}]} onto {} {}.{}",
                path, requestMapping.method(), requestMapping.consumes(),
                m.getReturnType().getName(), cls.getName(), m.getName());
    }

    private void initRestGet(String path, String consume, ControllerMethod controllerMethod) {
        Spark.get(path, consume, getRoute(controllerMethod), getResponseTransformer());
    }

    private void initRestPost(String path, String consume, ControllerMethod controllerMethod) {
        Spark.post(path, consume, getRoute(controllerMethod), getResponseTransformer());
    }

    private Route getRoute(ControllerMethod controllerMethod) {
        return (request, response) -> {
            // Refuses work before any state is touched once shutdown has begun. The resulting
            // ShuttingDownException is answered with 503.
            if (ApplicationState.getInstance().isShuttingDown()) {
                throw new ShuttingDownException();
            }
            ApplicationState.getInstance().touch();
            Object[] objects = buildMethodParameters(controllerMethod.method, request, response);
            // If the method throws, the second touch below is skipped and the wrapped exception
            // goes to the InvocationTargetException handler.
            Object value = controllerMethod.method.invoke(controllerMethod.instance, objects);
            ApplicationState.getInstance().touch();
            return value;
        };
    }

    /**
     * Builds one argument per declared parameter, in declaration order, so the array lines up with
     * Method.invoke. Each parameter's annotations are checked in this order: header, query
     * parameter, body, path variable. An unannotated parameter gets the Response, the Request or
     * null.
     */
    private Object[] buildMethodParameters(Method method, Request request, Response response) {

        List<Object> paramList = new ArrayList<>();
        for (Parameter parameter : method.getParameters()) {
            RequestHeader requestHeader = parameter.getAnnotation(RequestHeader.class);
            if (requestHeader != null) {
                String headerValue = request.headers(requestHeader.name());
                // An optional header that is absent is passed as null. Only a required one rejects
                // the request.
                if (headerValue == null && requestHeader.required()) {
                    String message = MessageFormat.format("Invalid request, missing header ''{0}''", requestHeader.name());
                    logger.warn(message);
                    throw new BadRequestException(message);
                }
                paramList.add(headerValue);
            } else {
                RequestParam requestParam = parameter.getAnnotation(RequestParam.class);
                if (requestParam != null) {
                    String paramValue = request.queryParams(requestParam.name());
                    if (paramValue == null && requestParam.required()) {
                        String message = MessageFormat.format("Invalid request, missing parameter ''{0}''", requestParam.name());
                        logger.warn("Invalid request, missing parameter '{}'", requestParam.name());
                        throw new BadRequestException(message);
                    }
                    paramList.add(paramValue);
                } else {
                    RequestBody requestBody = parameter.getAnnotation(RequestBody.class);
                    if (requestBody != null) {
                        try {
                            String body = request.body();
                            // Deserializes the whole body into the parameter's declared type.
                            // Malformed JSON is reported as a 400.
                            Object paramObj = JSonProvider.getInstance().getGson().fromJson(body, parameter.getType());
                            paramList.add(paramObj);
                        } catch (JsonSyntaxException e) {
                            String message = "Invalid request, unable to parse json body";
                            logger.warn(message, e);
                            throw new BadRequestException(message);
                        }
                    } else {
                        PathVariable pathVariable = parameter.getAnnotation(PathVariable.class);
                        if (pathVariable != null) {
                            String variable = request.params(pathVariable.name());
                            // Path variables are always treated as required, since their
                            // annotation has no required flag to consult.
                            if (variable == null) {
                                String message = MessageFormat.format("Invalid request, missing path variable ''{0}''",
                                        pathVariable.name());
                                logger.warn(message);
                                throw new BadRequestException(message);
                            }
                            paramList.add(variable);
                        } else {
                            // special params that should be injected (i.e. spark request and response)
                            if (parameter.getType().isAssignableFrom(Response.class)) {
                                paramList.add(response);
                            } else if (parameter.getType().isAssignableFrom(Request.class)) {
                                paramList.add(request);
                            } else {
                                paramList.add(null);
                            }
                        }
                    }
                }
            }
        }
        return paramList.toArray();
    }

    private ResponseTransformer getResponseTransformer() {
        return this::transformObject;
    }

    /**
     * String results are sent as they are, without JSON quoting. Every other value, including
     * collections and models, is serialized with Gson.
     */
    private String transformObject(Object obj) {
        String value;
        if (obj instanceof String) {
            value = (String) obj;
        } else {
            value = jsonToString(obj);
        }
        return value;
    }

    private String jsonToString(Object obj) {
        return JSonProvider.getInstance().getGson().toJson(obj);
    }


    /**
     * All the required data around one mapped controller method
     */
    private class ControllerMethod {
        /**
         * Holds the controller instance created once in loadRestControllers, the reflected method
         * and the normalized base path that mapToMethod prefixes.
         */
        private final Object instance;
        private final Method method;
        private final String basePath;

        private ControllerMethod(Object instance, Method method, String basePath) {
            this.instance = instance;
            this.method = method;
            this.basePath = basePath;
        }

        Object getInstance() {
            return instance;
        }

        Method getMethod() {
            return method;
        }

        String getBasePath() {
            return basePath;
        }
    }
}
