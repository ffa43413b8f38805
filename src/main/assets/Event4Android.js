// probe: written by the H5 work
