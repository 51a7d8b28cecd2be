/*
 * Stand-in for the 3D results viewer that merlin.actions.Behemoth starts (a separate program, not
 * rebuilt): it takes Behemoth's arguments, says on its output which results it was asked to show
 * and ends. The results come as -r arguments, or over the editor's socket (-commport, -commid):
 * the viewer writes its id, answers GET_PID with its process id and reads LOAD_RESULTS or
 * LOAD_RESULTS_AND_VIS with the paths (ints and strings as java.io.DataOutputStream writes them).
 */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

enum { REFRESH, GET_PID, LOAD_RESULTS, PREVIEW_FDS, LOAD_RESULTS_AND_VIS };

static int readFully(int s, void *buf, size_t n) {
    for (size_t got = 0; got < n; ) {
        ssize_t r = read(s, (char *)buf + got, n - got);
        if (r <= 0)
            return 0;
        got += r;
    }
    return 1;
}

static int readInt(int s, int32_t *v) {
    uint32_t n;
    if (!readFully(s, &n, 4))
        return 0;
    *v = (int32_t)ntohl(n);
    return 1;
}

static int writeInt(int s, int32_t v) {
    uint32_t n = htonl((uint32_t)v);
    return write(s, &n, 4) == 4;
}

/* Reads a string written by writeUTF and prints it after the label. */
static int printUTF(int s, const char *label) {
    uint16_t len;
    static char buf[65536];
    if (!readFully(s, &len, 2) || !readFully(s, buf, ntohs(len)))
        return 0;
    printf("%s%.*s\n", label, (int)ntohs(len), buf);
    return 1;
}

int main(int argc, char **argv) {
    int port = -1, id = 0, shown = 0;
    for (int i = 1; i + 1 < argc; i++) {
        if (!strcmp(argv[i], "-r")) {
            printf("Results viewer stand-in: showing %s\n", argv[++i]);
            shown = 1;
        }
        else if (!strcmp(argv[i], "-commport"))
            port = atoi(argv[++i]);
        else if (!strcmp(argv[i], "-commid"))
            id = atoi(argv[++i]);
    }
    if (!shown && port > 0) {
        int s = socket(AF_INET, SOCK_STREAM, 0);
        struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(port) };
        addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        /* without a results file the editor sends nothing */
        struct timeval wait = { 5, 0 };
        setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
        int32_t cmd;
        if (connect(s, (struct sockaddr *)&addr, sizeof addr) == 0 && writeInt(s, id)) {
            while (!shown && readInt(s, &cmd)) {
                if (cmd == GET_PID)
                    writeInt(s, getpid());
                else if (cmd == LOAD_RESULTS || cmd == LOAD_RESULTS_AND_VIS)
                    shown = printUTF(s, "Results viewer stand-in: showing ")
                            && (cmd == LOAD_RESULTS || printUTF(s, "Results viewer stand-in: with the visualization "));
            }
        }
        close(s);
    }
    if (!shown)
        printf("Results viewer stand-in: no results to show\n");
    return 0;
}
