#!/bin/sh
# Starts the DSML server as its app server would, through the stand-in launcher appserver.AppServer.
# Build first: mvn -q -B package -DskipTests. The server home is $SERVER_HOME, by default target/server-home.
cd "$(dirname "$0")/.." || exit 1
export SERVER_HOME="${SERVER_HOME:-$PWD/target/server-home}"
exec java -Dserver.home="$SERVER_HOME" -Dserver.dir="$SERVER_HOME" -cp "target/classes:target/lib/*" appserver.AppServer
