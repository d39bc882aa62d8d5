package com.welsanor.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import unnamed.BuilderAccessMarker;

/**
 * Messages of the chat server's group lists (protobuf-lite): a group the user belongs to, as
 * carried by {@link JoinedGroups} and {@link GroupsResult}.
 */
public final class InteamProtos {
    private InteamProtos() {
    }

    /**
     * A group chat room: its id (the local part of the room's address) and its name.
     * Schema: message Group { string id = 1; string name = 2; }
     */
    public static final class Group extends GeneratedMessageLite<Group, Group.Builder>
            implements MessageLiteOrBuilder {
        public static final int ID_FIELD_NUMBER = 1;
        public static final int NAME_FIELD_NUMBER = 2;
        private static volatile Parser<Group> PARSER;
        private static final Group DEFAULT_INSTANCE;
        private String id_ = "";
        private String name_ = "";

        public static Group getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Group parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public String getId() {
            return id_;
        }

        public String getName() {
            return name_;
        }

        private void setId(String value) {
            value.getClass();
            id_ = value;
        }

        private void setName(String value) {
            value.getClass();
            name_ = value;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Group();
                case NEW_BUILDER:
                    return new Builder(null);
                case BUILD_MESSAGE_INFO: {
                    // proto3, two fields (1..2), both UTF-8 checked strings
                    Object[] objects = new Object[]{"id_", "name_"};
                    String info = "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002\u0208";
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<Group> parser = PARSER;
                    if (parser == null) {
                        synchronized (Group.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<Group>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
            }
            throw new UnsupportedOperationException();
        }

        static {
            Group defaultInstance = new Group();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(Group.class, defaultInstance);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<Group, Builder>
                implements MessageLiteOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            Builder(BuilderAccessMarker marker) {
                this();
            }

            public Builder setId(String value) {
                copyOnWrite();
                instance.setId(value);
                return this;
            }

            public Builder setName(String value) {
                copyOnWrite();
                instance.setName(value);
                return this;
            }
        }
    }
}
